/*
 * A request to send to the console: a command, the strategy type it is for, and its content.
 */
package transactions

class ConsoleRequest {
    static final String CMD_DATA_EX = 'DATA_EX'
    static final String CMD_PENDING_INFO = 'PENDING_INFO'

    String command
    String type
    String content
}
