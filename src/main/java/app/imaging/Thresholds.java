/*
 * Turns a grayscale image of one of six pixel types into a binary GrayU8 mask by comparing each
 * pixel against a single threshold and writing 1 or 0. Each public method picks one of two row
 * fillers from the useBot flag. It hands the row range from 0 to the input height to
 * BoofConcurrency.loopFor, then returns the same output image it was given. Each row call writes
 * only its own output row and shares no state with the others, so the rows may run concurrently
 * and in any order.
 */
package app.imaging;

import boofcv.concurrency.BoofConcurrency;
import boofcv.struct.image.GrayF32;
import boofcv.struct.image.GrayF64;
import boofcv.struct.image.GrayS16;
import boofcv.struct.image.GrayS32;
import boofcv.struct.image.GrayU16;
import boofcv.struct.image.GrayU8;

public abstract class Thresholds {
    /**
     * As in every public method here, the caller allocates the output and it must be at least as
     * wide and tall as the input, because nothing checks or resizes it. With useBot true a pixel
     * becomes 1 when value <= threshold, and otherwise it becomes 1 when value > threshold. For
     * non-NaN input the two modes therefore give complementary masks.
     */
    public static GrayU8 thresholdShort(GrayS16 data, GrayU8 thresholdedData, int bottomThresholdValue, boolean useBot) {
        if (useBot) {
            BoofConcurrency.loopFor(0, data.height, row -> fillLessOrEqualShort(data, thresholdedData, bottomThresholdValue, row));
        } else {
            BoofConcurrency.loopFor(0, data.height, row -> fillGreaterShort(data, thresholdedData, bottomThresholdValue, row));
        }
        return thresholdedData;
    }

    /**
     * Signed 32-bit pixels are compared with the threshold directly, so negative values order
     * below zero: a pixel of -5 against threshold 0 gives 1 with useBot true.
     */
    public static GrayU8 thresholdInt(GrayS32 data, GrayU8 thresholdedData, int bottomThresholdValue, boolean useBot) {
        if (useBot) {
            BoofConcurrency.loopFor(0, data.height, row -> fillLessOrEqualInt(data, thresholdedData, bottomThresholdValue, row));
        } else {
            BoofConcurrency.loopFor(0, data.height, row -> fillGreaterInt(data, thresholdedData, bottomThresholdValue, row));
        }
        return thresholdedData;
    }

    /**
     * The int threshold spans the full unsigned 0 to 65535 range. A threshold of 65535 or more
     * puts every pixel at or below it, giving all ones with useBot true and all zeros otherwise.
     */
    public static GrayU8 thresholdUnsignedShort(GrayU16 data, GrayU8 thresholdedData, int bottomThresholdValue, boolean useBot) {
        if (useBot) {
            BoofConcurrency.loopFor(0, data.height, row -> fillLessOrEqualUnsignedShort(data, thresholdedData, bottomThresholdValue, row));
        } else {
            BoofConcurrency.loopFor(0, data.height, row -> fillGreaterUnsignedShort(data, thresholdedData, bottomThresholdValue, row));
        }
        return thresholdedData;
    }

    /**
     * After masking, pixels lie in 0 to 255. A negative threshold fails every <= test, so useBot
     * true yields all zeros and false yields all ones.
     */
    public static GrayU8 thresholdUnsignedByte(GrayU8 data, GrayU8 thresholdedData, int bottomThresholdValue, boolean useBot) {
        if (useBot) {
            BoofConcurrency.loopFor(0, data.height, row -> fillLessOrEqualUnsignedByte(data, thresholdedData, bottomThresholdValue, row));
        } else {
            BoofConcurrency.loopFor(0, data.height, row -> fillGreaterUnsignedByte(data, thresholdedData, bottomThresholdValue, row));
        }
        return thresholdedData;
    }

    /**
     * Each image gets its own row start, startIndex + row * stride, which handles sub-images and
     * padded rows. For example, startIndex 4 and stride 20 put row 2 at 44. Both indexes then step
     * one element per pixel.
     */
    private static void fillLessOrEqualFloat(GrayF32 data, GrayU8 thresholdedData, float bottomThresholdValue, int row) {
        int index1 = data.startIndex + row * data.stride;
        int index2 = thresholdedData.startIndex + row * thresholdedData.stride;
        int width = data.width;
        // Counting width down to zero means a width of 0 or less writes nothing for the row.
        while (width > 0) {
            // NaN pixels fail every comparison, so they become 0 here and in the greater-than
            // filler alike.
            thresholdedData.data[index2++] = (byte) (data.data[index1++] <= bottomThresholdValue ? 1 : 0);
            width--;
        }
    }

    private static void fillGreaterFloat(GrayF32 data, GrayU8 thresholdedData, float bottomThresholdValue, int row) {
        int index1 = data.startIndex + row * data.stride;
        int index2 = thresholdedData.startIndex + row * thresholdedData.stride;
        int width = data.width;
        while (width > 0) {
            thresholdedData.data[index2++] = (byte) (data.data[index1++] > bottomThresholdValue ? 1 : 0);
            width--;
        }
    }

    private static void fillLessOrEqualInt(GrayS32 data, GrayU8 thresholdedData, int bottomThresholdValue, int row) {
        int index1 = data.startIndex + row * data.stride;
        int index2 = thresholdedData.startIndex + row * thresholdedData.stride;
        int width = data.width;
        while (width > 0) {
            thresholdedData.data[index2++] = (byte) (data.data[index1++] <= bottomThresholdValue ? 1 : 0);
            width--;
        }
    }

    private static void fillGreaterInt(GrayS32 data, GrayU8 thresholdedData, int bottomThresholdValue, int row) {
        int index1 = data.startIndex + row * data.stride;
        int index2 = thresholdedData.startIndex + row * thresholdedData.stride;
        int width = data.width;
        while (width > 0) {
            thresholdedData.data[index2++] = (byte) (data.data[index1++] > bottomThresholdValue ? 1 : 0);
            width--;
        }
    }

    private static void fillLessOrEqualDouble(GrayF64 data, GrayU8 thresholdedData, double bottomThresholdValue, int row) {
        int index1 = data.startIndex + row * data.stride;
        int index2 = thresholdedData.startIndex + row * thresholdedData.stride;
        int width = data.width;
        while (width > 0) {
            // As with float, NaN pixels map to 0 in both modes.
            thresholdedData.data[index2++] = (byte) (data.data[index1++] <= bottomThresholdValue ? 1 : 0);
            width--;
        }
    }

    private static void fillGreaterDouble(GrayF64 data, GrayU8 thresholdedData, double bottomThresholdValue, int row) {
        int index1 = data.startIndex + row * data.stride;
        int index2 = thresholdedData.startIndex + row * thresholdedData.stride;
        int width = data.width;
        while (width > 0) {
            thresholdedData.data[index2++] = (byte) (data.data[index1++] > bottomThresholdValue ? 1 : 0);
            width--;
        }
    }

    private static void fillLessOrEqualUnsignedByte(GrayU8 data, GrayU8 thresholdedData, int bottomThresholdValue, int row) {
        int index1 = data.startIndex + row * data.stride;
        int index2 = thresholdedData.startIndex + row * thresholdedData.stride;
        int width = data.width;
        while (width > 0) {
            // The & 0xff reads Java's signed byte as unsigned, so a stored -56 is read as 200.
            // Against threshold 100 that gives 0 here and 1 in the greater filler. Unmasked, it
            // would compare as -56 and flip both results.
            thresholdedData.data[index2++] = (byte) ((data.data[index1++] & 0xff) <= bottomThresholdValue ? 1 : 0);
            width--;
        }
    }

    private static void fillGreaterUnsignedByte(GrayU8 data, GrayU8 thresholdedData, int bottomThresholdValue, int row) {
        int index1 = data.startIndex + row * data.stride;
        int index2 = thresholdedData.startIndex + row * thresholdedData.stride;
        int width = data.width;
        while (width > 0) {
            thresholdedData.data[index2++] = (byte) ((data.data[index1++] & 0xff) > bottomThresholdValue ? 1 : 0);
            width--;
        }
    }

    /**
     * GrayS16 is signed, so no mask is applied: a stored -1 compares as -1.
     */
    private static void fillLessOrEqualShort(GrayS16 data, GrayU8 thresholdedData, int bottomThresholdValue, int row) {
        int index1 = data.startIndex + row * data.stride;
        int index2 = thresholdedData.startIndex + row * thresholdedData.stride;
        int width = data.width;
        while (width > 0) {
            thresholdedData.data[index2++] = (byte) (data.data[index1++] <= bottomThresholdValue ? 1 : 0);
            width--;
        }
    }

    private static void fillGreaterShort(GrayS16 data, GrayU8 thresholdedData, int bottomThresholdValue, int row) {
        int index1 = data.startIndex + row * data.stride;
        int index2 = thresholdedData.startIndex + row * thresholdedData.stride;
        int width = data.width;
        while (width > 0) {
            thresholdedData.data[index2++] = (byte) (data.data[index1++] > bottomThresholdValue ? 1 : 0);
            width--;
        }
    }

    private static void fillLessOrEqualUnsignedShort(GrayU16 data, GrayU8 thresholdedData, int bottomThresholdValue, int row) {
        int index1 = data.startIndex + row * data.stride;
        int index2 = thresholdedData.startIndex + row * thresholdedData.stride;
        int width = data.width;
        while (width > 0) {
            // The & 0xffff reads the short as unsigned, so a stored -1 compares as 65535.
            thresholdedData.data[index2++] = (byte) ((data.data[index1++] & 0xffff) <= bottomThresholdValue ? 1 : 0);
            width--;
        }
    }

    private static void fillGreaterUnsignedShort(GrayU16 data, GrayU8 thresholdedData, int bottomThresholdValue, int row) {
        int index1 = data.startIndex + row * data.stride;
        int index2 = thresholdedData.startIndex + row * thresholdedData.stride;
        int width = data.width;
        while (width > 0) {
            thresholdedData.data[index2++] = (byte) ((data.data[index1++] & 0xffff) > bottomThresholdValue ? 1 : 0);
            width--;
        }
    }

    /**
     * The threshold stays a float, so the comparison runs entirely in float without rounding
     * through an integer type.
     */
    public static GrayU8 thresholdFloat(GrayF32 data, GrayU8 thresholdedData, float bottomThresholdValue, boolean useBot) {
        if (useBot) {
            BoofConcurrency.loopFor(0, data.height, row -> fillLessOrEqualFloat(data, thresholdedData, bottomThresholdValue, row));
        } else {
            BoofConcurrency.loopFor(0, data.height, row -> fillGreaterFloat(data, thresholdedData, bottomThresholdValue, row));
        }
        return thresholdedData;
    }

    /**
     * Same as thresholdFloat, but with double pixels and a double threshold.
     */
    public static GrayU8 thresholdDouble(GrayF64 data, GrayU8 thresholdedData, double bottomThresholdValue, boolean useBot) {
        if (useBot) {
            BoofConcurrency.loopFor(0, data.height, row -> fillLessOrEqualDouble(data, thresholdedData, bottomThresholdValue, row));
        } else {
            BoofConcurrency.loopFor(0, data.height, row -> fillGreaterDouble(data, thresholdedData, bottomThresholdValue, row));
        }
        return thresholdedData;
    }
}
