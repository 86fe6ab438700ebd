// Stand-in for datatransport's provider type: javax.inject's Provider under another name.
package j0

fun interface c_2 : javax.inject.Provider<Any?>
