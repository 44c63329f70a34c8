/*
 * Single-method callback that receives whether a red packet gave a reward.
 */
package app.clean;

public interface RedPackListener {
    void call(boolean reward);
}
