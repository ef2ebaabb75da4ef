// Stand-in for the Facebook SDK (not served here): a Graph answer. LoginActivity reads nothing
// from it.
package com.facebook

class GraphResponse internal constructor()
