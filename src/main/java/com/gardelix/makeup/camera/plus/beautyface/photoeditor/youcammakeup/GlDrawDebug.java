/*
 * Formats the vertex and texture-coordinate buffers of a GL draw call into one debug log line:
 * logDraw builds the message and formatBuffer turns each FloatBuffer into a bracketed,
 * comma-separated list.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup;

import com.pf.common.utility.Log;

import java.nio.FloatBuffer;

public final class GlDrawDebug {
    public static final class DrawLogger {
        public static void logDraw(final String tag, final int texId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer) {
            Log.debug(tag, new StringBuilder().append("onDraw texture:").append(texId).append(" cubeBuffer:").append(BufferFormatter.formatBuffer(cubeBuffer))
                    .append(" textureBuffer:").append(BufferFormatter.formatBuffer(textureBuffer)).toString());
        }


        public static final class BufferFormatter {
            /**
             * Reads by absolute index from 0 up to capacity rather than limit, so the buffer's
             * position is left unchanged; capacity 0 gives "[]" and a buffer holding 1, 2, 3 gives
             * "[1.0,2.0,3.0]".
             */
            public static String formatBuffer(final FloatBuffer buffer) {
                StringBuilder builder = new StringBuilder();
                builder.append('[');
                if (buffer.capacity() > 0) {
                    builder.append(buffer.get(0));
                }
                for (int idx = 1; idx < buffer.capacity(); idx++) {
                    builder.append(',');
                    builder.append(buffer.get(idx));
                }

                builder.append(']');
                return builder.toString();
            }
        }
    }
}
