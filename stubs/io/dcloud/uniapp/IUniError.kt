// Stand-in for the uni-app runtime's error interface.
package io.dcloud.uniapp

interface IUniError {
    var errCode: Number
    var errSubject: String
    var errMsg: String
}
