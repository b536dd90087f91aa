/*
 * Static slot holding one shared BaseTask reference.
 */
package app.payment.flow;

public class TaskHolder {
    public static BaseTask current;
}
