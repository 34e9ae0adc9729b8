package com.zenvivel.debug;

import android.os.SystemClock;

/**
 * Fixed number of timing slots, addressed by index; indices at or above the size are ignored and
 * return 0.
 */
public class TimingStats {

    private int size;
    private TimingSlot[] slots;

    public TimingStats(int size) {
        this.size = size;
        this.slots = new TimingSlot[size];
        for (int i = 0; i < size; i++) {
            this.slots[i] = new TimingSlot();
        }
    }

    public float getAverage(int index) {
        if (index < size) {
            return slots[index].averageElapsed();
        }
        return 0f;
    }

    public void start(int index) {
        if (index < size) {
            slots[index].markStart(SystemClock.uptimeMillis());
        }
    }

    public long stop(int index) {
        if (index < size) {
            return slots[index].markStop(SystemClock.uptimeMillis());
        }
        return 0;
    }


    protected class TimingSlot {

        private long firstStart;
        private long lastStart;
        private long maxElapsed;
        private long minElapsed;
        private long totalElapsed;
        private long count;

        void markStart(long now) {
            lastStart = now;
            // Zero means unset, so only the first start is kept.
            firstStart = (firstStart != 0L ? firstStart : now);
        }

        long markStop(long now) {
            long elapsed = now - lastStart;
            totalElapsed += elapsed;
            // Zero counts as "no value yet", so an elapsed time of 0 is never kept as the minimum.
            if ((minElapsed == 0) || (elapsed < minElapsed)) {
                minElapsed = elapsed;
            }
            if ((maxElapsed == 0) || (elapsed > maxElapsed)) {
                maxElapsed = elapsed;
            }
            count += 1;
            return elapsed;
        }

        float averageElapsed() {
            // For example, 30 ms total over 3 stops gives 10.0; with no stops the result is 0.
            return (count > 0 ? totalElapsed / ((float)count) : 0f);
        }
    }
}
