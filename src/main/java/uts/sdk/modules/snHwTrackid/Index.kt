/*
 * Five lookups each take the app context and its package name and ask Hybrid for one
 * install-source value. The result goes to the callback as SnHwTrackidResult. If Hybrid returns a
 * value, the result has code 0 and only that value's field set; if it returns null, the result has
 * code -1 and nothing else. The callback runs before the lookup returns. Each ByJs variant stores
 * a lambda that forwards to the UTSCallback on fnJS, then runs the matching lookup with it.
 */
package uts.sdk.modules.snHwTrackid

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

fun getTrackId(callback: (result: SnHwTrackidResult) -> Unit) {
	// The !! throws a NullPointerException if UTSAndroid has no app context yet, so these lookups
	// only work once the app context exists.
	val context = UTSAndroid.getAppContext()!!;
	val packageName = context.getPackageName();
	val trackId = Hybrid.getTrackId(context, packageName);
	
	// A null from Hybrid is the only failure case reported, and it carries no reason beyond code
	// -1.
	if (trackId == null) {
		callback(SnHwTrackidResult(
			code = -1
		));
		return;
	}
	
	callback(SnHwTrackidResult(
		code = 0,
		trackId = trackId
	));
}

fun getOppoTrackInfo(callback: (result: SnHwTrackidResult) -> Unit) {
	val context = UTSAndroid.getAppContext()!!;
	val packageName = context.getPackageName();
	val oppoTrackInfo = Hybrid.getOppoTrackInfo(context, packageName);
	
	// Same code 0 or -1 pattern as getTrackId; on success only oppoTrackInfo is filled.
	if (oppoTrackInfo == null) {
		callback(SnHwTrackidResult(
			code = -1
		));
		return;
	}
	
	callback(SnHwTrackidResult(
		code = 0,
		oppoTrackInfo = oppoTrackInfo
	));
}

fun getVivoChannel(callback: (result: SnHwTrackidResult) -> Unit) {
	val context = UTSAndroid.getAppContext()!!;
	val packageName = context.getPackageName();
	val vivoChannel = Hybrid.getVivoChannel(context, packageName);
	
	if (vivoChannel == null) {
		callback(SnHwTrackidResult(
			code = -1
		));
		return;
	}
	
	callback(SnHwTrackidResult(
		code = 0,
		vivoChannel = vivoChannel
	));
}

fun getXiaomiInstallReferrer(callback: (result: SnHwTrackidResult) -> Unit) {
	val context = UTSAndroid.getAppContext()!!;
	val packageName = context.getPackageName();
	val xiaomiInstallReferrer = Hybrid.getXiaomiInstallReferrer(context, packageName);
	
	if (xiaomiInstallReferrer == null) {
		callback(SnHwTrackidResult(
			code = -1
		));
		return;
	}
	
	callback(SnHwTrackidResult(
		code = 0,
		xiaomiInstallReferrer = xiaomiInstallReferrer
	));
}

fun getHonorWisePackage(callback: (result: SnHwTrackidResult) -> Unit) {
	val context = UTSAndroid.getAppContext()!!;
	val packageName = context.getPackageName();
	val wisePackage = Hybrid.getHonorWisePackage(context, packageName);
	
	// The null check guards only the whole object; the key reads below are not checked.
	if (wisePackage == null) {
		callback(SnHwTrackidResult(
			code = -1
		));
		return;
	}
	
	// Each key is cast to a non-null type, so a missing key or a value of another type throws
	// instead of reporting code -1. The values are passed by position, so their order must match
	// HonorWisePackageData's constructor.
	val honorData = HonorWisePackageData(
		wisePackage.get("wiseParams") as String,
		wisePackage.get("clickTime") as Number,
		wisePackage.get("downloadTime") as String,
		wisePackage.get("installTime") as String,
		wisePackage.get("code") as String
	);
	
	callback(SnHwTrackidResult(
		code = 0,
		honorData = honorData
	));
}

// #region js 回调方法
//获取华为渠道追踪id
fun getTrackIdByJs(callback: UTSCallback) {
	// The lambda is created only on the first call with this UTSCallback; later calls reuse the
	// one already stored in fnJS.
	if (callback.fnJS == null){
		callback.fnJS = { res: SnHwTrackidResult ->
			callback.invoke(res)
		}
	}
	// The cast gives fnJS the lambda type that getTrackId expects.
	getTrackId(callback.fnJS as (result: SnHwTrackidResult) -> Unit);
}
//获取OPPO渠道追踪信息
fun getOppoTrackInfoByJs(callback: UTSCallback) {
	if (callback.fnJS == null){
		callback.fnJS = { res: SnHwTrackidResult ->
			callback.invoke(res)
		}
	}
	getOppoTrackInfo(callback.fnJS as (result: SnHwTrackidResult) -> Unit);
}
//获取VIVO渠道信息
fun getVivoChannelByJs(callback: UTSCallback) {
	if (callback.fnJS == null){
		callback.fnJS = { res: SnHwTrackidResult ->
			callback.invoke(res)
		}
	}
	getVivoChannel(callback.fnJS as (result: SnHwTrackidResult) -> Unit);
}
//获取小米安装来源信息
fun getXiaomiInstallReferrerByJs(callback: UTSCallback) {
	if (callback.fnJS == null){
		callback.fnJS = { res: SnHwTrackidResult ->
			callback.invoke(res)
		}
	}
	getXiaomiInstallReferrer(callback.fnJS as (result: SnHwTrackidResult) -> Unit);
}
//获取荣耀Wise参数
fun getHonorWisePackageByJs(callback: UTSCallback) {
	if (callback.fnJS == null){
		callback.fnJS = { res: SnHwTrackidResult ->
			callback.invoke(res)
		}
	}
	getHonorWisePackage(callback.fnJS as (result: SnHwTrackidResult) -> Unit);
}
// #endregion
