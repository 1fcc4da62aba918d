/*
 * Stand-in for the client of the central console, which belongs to the host program and is not
 * part of this module. The prices package only passes it along, so it holds nothing.
 */
package communication

class PromoCentralClient {
}
