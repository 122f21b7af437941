/*
 * Formats one log record and appends it to the writer's file; it runs on the writer's
 * single-thread executor, so records keep their call order.
 */
package com.mividex.driver.util;

class LogTask implements Runnable {
    private final int level;
    private final String tag;
    private final String message;
    final Logger.AndroidLogWriter writer;

    LogTask(Logger.AndroidLogWriter writer, int level, String tag, String message) {
        this.writer = writer;
        this.level = level;
        this.tag = tag;
        this.message = message;
    }

    @Override
    public void run() {
        String strTime = writer.file.timestamp();
        // Pads the tag to 20 characters so messages line up, and puts the newline first only when
        // the file is not empty.
        String str = writer.file.withLeadingNewline(strTime + " " + writer.levelName(level) + " " +
                String.format("%-20s", tag) + message);
        writer.file.append3(str);
    }
}
