/*
 * Callback interface that receives a changed value of type T.
 */
package app.clean;

public interface ChangeObserver<T> {
    void onChanged(T t);
}
