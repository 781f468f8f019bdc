package com.caltato.webview

import android.app.Activity
import com.caltato.webview.internal.WebViewManager
import com.caltato.webview.internal.WebViewSafeBrowsing
import kotlin.jvm.JvmStatic

/**
 * 웹뷰 인터페이스
 */
object GpmWebView {
    /**
     * URL 표시
     * @param activity 호출 activity
     * @param url URL 주소
     * @param configuration 웹뷰 설정 (null일 경우 기본설정 사용)
     * @param schemeList 사용할 사용자 정의 url scheme 리스트. null일 경우 기본값 사용
     * @param callback Gpm WebView 콜백
     */
    @JvmStatic
    fun showUrl(activity: Activity, url: String, configuration: GpmWebViewConfiguration? = null, schemeList: List<String>? = null, callback: GpmWebViewCallback? = null) {
        // There is no @JvmOverloads here, so Java callers see only the full five-argument
        // signature. They must pass null for configuration, schemeList and callback themselves.
        // The same holds for every other method in this object that has defaults.
        WebViewManager.showUrl(activity, url, configuration, schemeList, callback)
    }

    /**
     * HTML 파일 표시
     * @param activity 호출 activity
     * @param filepath HTML 파일 경로 ('/' 또는 'file://'로 시작)
     * @param configuration 웹뷰 설정 (null일 경우 기본설정 사용)
     * @param schemeList 사용할 사용자 정의 url scheme 리스트. null일 경우 기본값 사용
     * @param callback Gpm WebView 콜백
     */
    @JvmStatic
    fun showHtmlFile(activity: Activity, filepath: String, configuration: GpmWebViewConfiguration? = null, schemeList: List<String>? = null, callback: GpmWebViewCallback? = null) {
        WebViewManager.showHtmlFile(activity, filepath, configuration, schemeList, callback)
    }

    /**
     * HTML String 표시
     * @param activity 호출 activity
     * @param htmlString HTML String
     * @param configuration 웹뷰 설정 (null일 경우 기본설정 사용)
     * @param schemeList 사용할 사용자 정의 url scheme 리스트.
     * @param callback Gpm WebView 콜백
     */
    @JvmStatic
    fun showHtmlString(activity: Activity, htmlString: String, configuration: GpmWebViewConfiguration? = null, schemeList: List<String>? = null, callback: GpmWebViewCallback? = null) {
        WebViewManager.showHtmlString(activity, htmlString, configuration, schemeList, callback)
    }

    /**
     * Google Safe Browsing 표시
     * @param activity 호출 activity
     * @param url URL 주소
     * @param configuration Gpm Safe browsing 설정
     * @param callback Gpm WebView 콜백
     */
    @JvmStatic
    fun showSafeBrowsing(activity: Activity, url: String, configuration: GpmSafeBrowsingConfiguration? = null, callback: GpmWebViewCallback? = null) {
        // Safe Browsing goes through WebViewSafeBrowsing, not WebViewManager, and takes no
        // schemeList.
        WebViewSafeBrowsing.showUrl(activity, url, configuration, callback)
    }

    /**
     * 웹 브라우저 표시
     * @param activity 호출 activity
     * @param url URL 주소
     */
    @JvmStatic
    fun openWebBrowser(activity: Activity, url: String) {
        WebViewManager.openWebBrowser(activity, url)
    }

    /**
     * 위치 설정
     * @param activity 호출 activity
     * @param x X 위치
     * @param y Y 위치
     */
    @JvmStatic
    fun setPosition(activity: Activity, x: Int, y: Int) {
        // Coordinates are forwarded as given; this layer applies no range check.
        WebViewManager.setPosition(activity, x, y)
    }

    /**
     * 마진(여백) 설정
     * @param activity 호출 activity
     * @param left 좌측 마진
     * @param top 상단 마진
     * @param right  우측 마진
     * @param bottom 하단 마진
     */
    @JvmStatic
    fun setMargins(activity: Activity, left: Int, top: Int, right: Int, bottom: Int) {
        WebViewManager.setMargins(activity, left, top, right, bottom)
    }

    /**
     * 크기 설정
     * @param activity 호출 activity
     * @param width 가로 길이
     * @param height 세로 길이
     */
    @JvmStatic
    fun setSize(activity: Activity, width: Int, height: Int) {
        WebViewManager.setSize(activity, width, height)
    }

    /**
     * 방향 설정
     * @param activity 호출 activity
     * @param orientation 방향 ( one of [Configuration.ORIENTATION_UNDEFINED], [Configuration.ORIENTATION_LANDSCAPE], [Configuration.ORIENTATION_PORTRAIT] )
     */
    @JvmStatic
    fun setOrientation(activity: Activity, orientation: Int) {
        // This method does not check that orientation is one of the listed Configuration
        // constants; any Int is forwarded.
        WebViewManager.setOrientation(activity, orientation)
    }

    /**
     * WebView 창을 닫는다.
     */
    @JvmStatic
    fun close(activity: Activity) {
        WebViewManager.close(activity)
    }

    /**
     * 활성화 여부 반환
     */
    @JvmStatic
    fun isActive(): Boolean {
        // Unlike the show and set calls, this takes no activity, so the answer comes only from
        // state held inside WebViewManager.
        return WebViewManager.isActive()
    }

    /**
     * WebView의 +x 좌표 반환
     * @return WebView의 +x 좌표
     */
    @JvmStatic
    fun getX(): Int {
        // The position and size getters likewise take no activity and read WebViewManager
        // directly.
        return WebViewManager.getX()
    }

    /**
     * WebView의 +y 좌표 반환
     * @return WebView의 +y 좌표
     */
    @JvmStatic
    fun getY(): Int {
        return WebViewManager.getY()
    }

    /**
     * WebView의 가로길이 반환
     * @return WebView의 가로길이
     */
    @JvmStatic
    fun getWidth(): Int {
        return WebViewManager.getWidth()
    }

    /**
     * WebView의 세로길이 반환
     * @return WebView의 세로길이
     */
    @JvmStatic
    fun getHeight(): Int {
        return WebViewManager.getHeight()
    }

    /**
     * 자바스크립트 실행
     * @param activity 호출 activity
     * @param script 자바스크립트 코드
     */
    @JvmStatic
    fun executeJavaScript(activity: Activity, script: String) {
        // The public name executeJavaScript maps to WebViewManager.evaluateJavaScript, and script
        // is passed as given.
        WebViewManager.evaluateJavaScript(activity, script)
    }

    /**
     * 사용자가 WebView에서 앞으로 이동가능한지
     */
    @JvmStatic
    fun canGoForward(): Boolean {
        return WebViewManager.canGoForward()
    }

    /**
     * 사용자가 WebView에서 뒤로 이동가능한지
     */
    @JvmStatic
    fun canGoBack(): Boolean {
        return WebViewManager.canGoBack()
    }

    /**
     * 앞으로 이동
     */
    @JvmStatic
    fun goForward() {
        // This call does not check canGoForward itself, so callers test that first when it
        // matters.
        WebViewManager.goForward()
    }

    /**
     * 뒤로 이동
     */
    @JvmStatic
    fun goBack() {
        // This call does not check canGoBack itself, so callers test that first when it matters.
        WebViewManager.goBack()
    }

    /**
     * URL 표시
     * @param activity 호출 activity
     * @param url URL 주소
     * @param configuration 웹뷰 설정 (null일 경우 기본설정 사용)
     * @param schemeList 사용할 사용자 정의 url scheme 리스트. null일 경우 기본값 사용
     * @param eventListener GpmWebView 리스너
     */
    @JvmStatic
    fun showUrlDeprecated(
        activity: Activity,
        url: String,
        configuration: GpmWebViewConfiguration? = null,
        schemeList: List<String>? = null,
        eventListener: GpmWebViewListener? = null
    ) = WebViewManager.showUrl(activity, url, configuration, schemeList, eventListener)

    /**
     * HTML 파일 표시
     * @param activity 호출 activity
     * @param filepath HTML 파일 경로 ('/' 또는 'file://'로 시작)
     * @param configuration 웹뷰 설정 (null일 경우 기본설정 사용)
     * @param schemeList 사용할 사용자 정의 url scheme 리스트. null일 경우 기본값 사용
     * @param eventListener GpmWebView 리스너
     */
    @JvmStatic
    fun showHtmlFileDeprecated(
        activity: Activity,
        filepath: String,
        configuration: GpmWebViewConfiguration? = null,
        schemeList: List<String>? = null,
        eventListener: GpmWebViewListener? = null
    ) = WebViewManager.showHtmlFile(activity, filepath, configuration, schemeList, eventListener)

    /**
     * HTML String 표시
     * @param activity 호출 activity
     * @param htmlString HTML String
     * @param configuration 웹뷰 설정 (null일 경우 기본설정 사용)
     * @param schemeList 사용할 사용자 정의 url scheme 리스트.
     * @param eventListener GpmWebView 리스너
     */
    @JvmStatic
    fun showHtmlStringDeprecated(
        activity: Activity,
        htmlString: String,
        configuration: GpmWebViewConfiguration? = null,
        schemeList: List<String>? = null,
        eventListener: GpmWebViewListener? = null
    ) = WebViewManager.showHtmlString(activity, htmlString, configuration, schemeList, eventListener)
}
