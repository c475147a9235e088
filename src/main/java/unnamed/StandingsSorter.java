/*
 * Ranks Players with three stable insertion sorts run in sequence: waypointDistance ascending,
 * then progress descending, then lap descending. Because every comparison is strict, equal keys
 * keep their earlier order. The lap sort therefore decides first, progress breaks ties on lap, and
 * distance breaks any remaining ties.
 */
package unnamed;

import java.util.Vector;

public final class StandingsSorter {
	
	public static void sort(Vector players, int offset) {
		Player list[] = new Player[players.size()];
		for(int i = 0; i < list.length; i++)
			list[i] = (Player)players.elementAt(i);
		sortByDistance(list);
		sortByProgress(list);
		sortByLap(list);
		// rank is the 1-based position plus offset, so with offset 0 three players get 1, 2 and 3;
		// the byte cast wraps values above 127.
		for(int i = 0; i < list.length; i++)
			list[i].rank = (byte)(i+1+offset);
	}	
	private static void sortByDistance(Player[] A) {
        for(int i = 0; i < A.length; ++i) {
            Player key = A[i];
            int j = i;
            // Elements shift only on a strictly greater distance, which keeps the sort stable.
            while((j > 0) && (A[j-1].waypointDistance>key.waypointDistance)) {
                A[j] = A[j-1];
                j = j - 1;
            }
            A[j] = key;
        }
    }
	private static void sortByProgress(Player[] A) {
        for(int i = 0; i < A.length; ++i) {
            Player key = A[i];
            int j = i;
            while((j > 0) && (A[j-1].progress<key.progress)) {
                A[j] = A[j-1];
                j = j - 1;
            }
            A[j] = key;
        }
    }
	private static void sortByLap(Player[] A) {
        for(int i = 0; i < A.length; ++i) {
            Player key = A[i];
            int j = i;
            while((j > 0) && (A[j-1].lap<key.lap)) {
                A[j] = A[j-1];
                j = j - 1;
            }
            A[j] = key;
        }
    }

}
