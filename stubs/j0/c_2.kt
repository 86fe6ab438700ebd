// Stand-in for datatransport's provider type: the same provider as q2.c_2 under another name.
package j0

fun interface c_2 : q2.c_2
