package app.renverex;

/**
 * Receives error codes, an applied Waypoint together with its mode, and reset events.
 */
interface PlaceHandler
{
    void onError(int error);
    void onApply(int mode, final Waypoint place);
    void onReset();
}
