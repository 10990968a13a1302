/*
 * Holds a syntax node together with a list of call sites.
 */
package apidoc.scan

import com.altatix.apidoc.discover.CallSite

internal class NodeCallSites(val node: SyntaxNode, val callSites: List<CallSite>)
