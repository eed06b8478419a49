package app.ble;

import java.util.HashSet;
import java.util.List;

public class SetUtils {

    /**
     * Checks whether both collections have the same elements disregarding the order. This method is meant to just
     * compare lists of non-repeated elements.
     *
     * @param list1  First list
     * @param list2  Second list (order is not important)
     * @param <E>   Generic object
     * @return  {@code true} if both lists have the same elements, {@code false} otherwise.
     */
    public static <E> boolean sameElements(List<E> list1, List<E> list2){
        HashSet<E> first = new HashSet<E>(list1);
        HashSet<E> second = new HashSet<E>(list2);
        return first.equals(second);
    }

}
