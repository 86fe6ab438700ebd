// Stand-in for datatransport's uploader, built by the provider factory.
package j4

import java.util.concurrent.Executor

class y_2(val executor: Executor, val store: v2.d, val scheduler: j0.c_2, val guard: w2.c_2, val kind: Int)
