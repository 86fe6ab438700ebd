// Stand-in for WorkManager's task executor (n_2) and its logger (h).
package A0

open class n_2

open class h
