/*
 * Handles one kind of console reply and returns the request to send back.
 */
package transactions

import communication.PromoCentralClient

interface RequestStrategy {
    ConsoleRequest doProcess(PromoCentralClient pc, ConsoleRemoteResponse response)
}
