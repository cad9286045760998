/*
 * A mutable holder pairing res and type numbers with a valueType string.
 */
package app.addcard

class ResourceValueItem(var res: Int, var type: Int,var valueType:String)
