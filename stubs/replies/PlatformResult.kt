// Stand-in for Flutter's MethodChannel.Result, joined with its other names i5.o_2 and j5.n_2.
package replies

interface PlatformResult : i5.o_2
