package bratavia.vescmonitor;

/**
 * The dashboard's link to its board, as MyService's PollingThread drives it.
 */
interface VescConnection {

    /**
     * Sends the board the next request the screen needs: a queued one (firmware version,
     * configurations, drive mode, commands the user gave) or else the live values. Does nothing
     * while the board is not ready.
     */
    void requestNext();
}
