/*
 * In-place reversal helpers for byte arrays; a null array is left untouched.
 */
package app.ble;

public class ByteArrayUtils {

    public static final Object[] EMPTY_OBJECTS = new Object[]{};

    public static void reverse(byte[] array) {
        if(array == null) return;
        reverseRange(array, 0, array.length);
    }

    public static void reverseRange(byte[] array, int startIndex, int endIndex) {
        if (array == null) {
            return;
        }
        // Bounds are clamped: reverseRange(a, -2, 99) on four bytes starts at 0, ends at index 3,
        // swapping a[0] with a[3] and a[1] with a[2].
        int i = startIndex < 0 ? 0 : startIndex;
        int j = Math.min(array.length, endIndex) - 1;
        while (j > i) {
            byte tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }

}
