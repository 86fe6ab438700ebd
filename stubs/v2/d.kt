// Stand-in for datatransport's event store type.
package v2

open class d
