package unnamed;

import java.util.Vector;

public final class DepthSorter {
	
	public static void sort(Vector players, int offset) {
		Player list[] = new Player[players.size()];
		for(int i = 0; i < list.length; i++)
			list[i] = (Player)players.elementAt(i);
		sortByIndex(list);
		sortByHeight(list);
		sortByKey(list);
		for(int i = 0; i < list.length; i++)
			list[i].mode = (byte)(i+1+offset);
	}	
	private static void sortByIndex(Player[] A) {
        for(int i = 0; i < A.length; ++i) {
            Player key = A[i];
            int j = i;
            while((j > 0) && (A[j-1].comboCount>key.comboCount)) {
                A[j] = A[j-1];
                j = j - 1;
            }
            A[j] = key;
        }
    }
	private static void sortByHeight(Player[] A) {
        for(int i = 0; i < A.length; ++i) {
            Player key = A[i];
            int j = i;
            while((j > 0) && (A[j-1].hits<key.hits)) {
                A[j] = A[j-1];
                j = j - 1;
            }
            A[j] = key;
        }
    }
	private static void sortByKey(Player[] A) {
        for(int i = 0; i < A.length; ++i) {
            Player key = A[i];
            int j = i;
            while((j > 0) && (A[j-1].combo<key.combo)) {
                A[j] = A[j-1];
                j = j - 1;
            }
            A[j] = key;
        }
    }

}
