/*
 * A message received from the console; content is its text.
 */
package transactions

class ConsoleRemoteResponse {
    String content
}
