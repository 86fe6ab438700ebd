// Stand-in for the library loader's loader, built with a retry count.
package h4

class a_2(val retries: Int)
