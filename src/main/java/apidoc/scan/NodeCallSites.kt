package apidoc.scan

import com.altatix.apidoc.discover.CallSite
import com.altatix.sourceparser.SyntaxNode

/**
 * Holds the call sites found for one syntax node, in list order.
 */
class NodeCallSites(val node: SyntaxNode, val callSites: List<CallSite>)
