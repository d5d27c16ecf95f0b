package seltato;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Objects;

import welroren.bo.SchedulePeriod;

/**
 * Draws the periods of a server schedule on a 24 hour strip: the time of day runs from left to
 * right, each period is a bar from its start to its end time, and a repeated period shows a mark
 * at each run of its interval (minutes). The bars are green while the schedule runs, else grey.
 */
public class PeriodImageBuilder {

    private static final int MINUTES_PER_DAY = 24 * 60;

    private PeriodImageBuilder() {
    }

    public static BufferedImage buildImage(int width, int height, List<SchedulePeriod> periods, boolean running) {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            // The bar colour depends only on the running flag, so all bars share one colour.
            final Color bar = running ? new Color(0, 160, 0) : Color.GRAY;
            for (SchedulePeriod period : periods) {
                final int start = minuteOfDay(period.getStartHour(), period.getStartMin());
                int end = minuteOfDay(period.getEndHour(), period.getEndMin());
                // A period that ends on a later day runs to the end of the strip.
                if (end <= start || !Objects.equals(period.getStartDay(), period.getEndDay())) {
                    end = MINUTES_PER_DAY;
                }
                g.setColor(bar);
                // Bars fill the middle half of the height and are at least 1 pixel wide, so a very
                // short period still shows.
                g.fillRect(x(start, width), height / 4, Math.max(1, x(end, width) - x(start, width)), height / 2);
                final Integer interval = period.getInterval();
                if (interval != null && interval > 0) {
                    g.setColor(Color.BLACK);
                    // Marks include both ends; an interval of 60 from 8:00 to 10:00 draws three
                    // marks.
                    for (int minute = start; minute <= end; minute += interval) {
                        g.drawLine(x(minute, width), height / 4, x(minute, width), height * 3 / 4);
                    }
                }
            }
        } finally {
            g.dispose();
        }
        return image;
    }

    private static int minuteOfDay(Integer hour, Integer minute) {
        // A missing hour or minute counts as 0.
        return (hour == null ? 0 : hour) * 60 + (minute == null ? 0 : minute);
    }

    private static int x(int minuteOfDay, int width) {
        // Long math keeps minute times width from overflowing; with width 241, 720 minutes maps to
        // 720 * 240 / 1440 = 120, and minute 1440 maps to the last pixel.
        return (int) ((long) Math.min(minuteOfDay, MINUTES_PER_DAY) * (width - 1) / MINUTES_PER_DAY);
    }
}
