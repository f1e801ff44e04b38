// Ticks left to show a lane's judgement text
final class Countdown {
    private int remaining;

    Countdown(int ticks) {
        this.remaining = ticks;
    }

    public final void start(int ticks) {
        this.remaining = ticks;
    }

    public final void run() {
        // Stops at zero, so extra run calls after the count ends leave it at 0 instead of going
        // negative.
        if (this.remaining > 0) {
            --this.remaining;
        }
    }

    /**
     * Ends the count at once; zero is also where run settles.
     */
    public final void reset() {
        this.remaining = 0;
    }

    public final int getRemaining() {
        return this.remaining;
    }
}
