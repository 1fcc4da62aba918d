/*
 * Builds the requests sent to the console.
 */
package transactions

@Singleton
class ConsoleRequestFactory {
    ConsoleRequest makeRequest(String command, String type, String content) {
        return new ConsoleRequest(command: command, type: type, content: content)
    }

    /**
     * Asks the console for the pending data of that type.
     */
    ConsoleRequest makePendingInfoRequest(String type) {
        return makeRequest(ConsoleRequest.CMD_PENDING_INFO, type, null)
    }
}
