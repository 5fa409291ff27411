// Stand-in for com.google.android.gms.maps.CameraUpdate (Play services maps): a camera move that
// GoogleMap.moveCamera carries out.
package com.google.android.gms.maps;

public final class CameraUpdate {
    interface Move {
        void apply(GoogleMap map, int mapWidth, int mapHeight);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
