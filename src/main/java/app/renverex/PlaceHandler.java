package app.renverex;

/**
 * Receives the index of a deleted row, an applied Waypoint together with its row index, and reset
 * events.
 */
interface PlaceHandler
{
    void onDelete(int placeIndex);
    void onApply(int placeIndex, final Waypoint place);
    void onReset();
}
