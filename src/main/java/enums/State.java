/*
 * Two-value state, offline or online.
 */
package enums;

public enum State
{
    OFFLINE,
    ONLINE;
}
