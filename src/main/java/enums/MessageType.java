/*
 * Lists the message kinds; DATA is the kind WorkerAppThread queues.
 */
package enums;

import java.io.Serializable;

public enum MessageType implements Serializable
{
    AUTHENTICATION,
    DATA,
    KEEPALIVE,
    PAGEREQUEST,
    TC65SETTINGS,
    ATMSETTINGS
}
