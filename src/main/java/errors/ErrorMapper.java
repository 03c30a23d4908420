/*
 * Flattens any throwable into a three-element list: simple class name, message (which may be null)
 * and cause text.
 */
package errors;

import java.util.ArrayList;

/** The error answer of the URL part: the error's name, its message and its details (the cause). */
public final class ErrorMapper {
    public static ArrayList<Object> wrapError(Throwable error) {
        ArrayList<Object> result = new ArrayList<>();
        result.add(error.getClass().getSimpleName());
        result.add(error.getMessage());
        // Details are null when there is no cause, otherwise the cause's toString, which is its
        // class name followed by its message.
        result.add(error.getCause() == null ? null : error.getCause().toString());
        return result;
    }
}
