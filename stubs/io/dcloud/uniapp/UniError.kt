// Stand-in for the uni-app runtime's error base class.
package io.dcloud.uniapp

open class UniError : Exception, IUniError {
    override var errCode: Number = 0
    override var errSubject: String = ""
    override var errMsg: String = ""

    constructor() : super()
}
