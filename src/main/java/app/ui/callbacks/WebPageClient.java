/*
 * Drives WebActivity's page lifecycle. A load start records the URL, hides the error panel and
 * shows a loading status. A finished load shows ready, injects the directional navigation script
 * and may give the WebView focus. Main-frame errors record the failing URL and show the error
 * view. Link navigations go through WebActivity.handleUrlInput, whose return value decides whether
 * the WebView loads them itself. The lifecycle and error callbacks first check activity.destroyed.
 */
package app.ui.callbacks;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavolix.partner.R;
import com.quavolix.partner.ui.WebActivity;

/** WebActivity 的 WebViewClient：更新状态文字，出错时显示错误页，
 *  页面加载完后注入一段方向键导航 JS（__tvNav）。 */
public final class WebPageClient extends WebViewClient {
    public final WebActivity activity;
    public WebPageClient(WebActivity activity){ this.activity = activity; }

    @Override
    public void onPageFinished(WebView view, String url){
        if (activity.destroyed) return;
        // The script below installs once per page because it returns early when window.__tvNav
        // already exists. Elements smaller than 12 px or hidden are skipped. A move only counts
        // targets more than 8 px away in the pressed direction and scores them as the distance
        // along that direction plus four times the sideways offset. For example, pressing down
        // with dx 30 and dy 100 scores 100 + 120 = 220, and the lowest score wins. Up returns
        // false only when no target exists and the page is within 2 px of the top.
        activity.statusView.setText(R.string.web_status_ready);
        // 给页面注一段「虚拟方向 + 焦点」JS：把 a/button/[role=button]/summary/input/select/textarea
        // /[tabindex] 里可见的元素收进列表，画一条 outline 当焦点环，
        // 暴露 __tvNav('up'|'down'|'left'|'right'|'ok')。
        if (view != null) {
            // 按元素中心坐标挑下一个焦点；没有目标时上下键改为滚动页面。
            view.evaluateJavascript("(function(){if(window.__tvNav)return;var LAST=null;function style(){if(document.getElementById('__tvs'))return;var s=document.createElement('style');s.id='__tvs';s.textContent='.__tvf{outline:5px solid #FFB300 !important;outline-offset:3px !important;border-radius:8px !important;}';(document.head||document.documentElement).appendChild(s);}function list(){var q=document.querySelectorAll('a[href],button,[role=button],summary,input,select,textarea,[tabindex]');var o=[],i,el,r,st;for(i=0;i<q.length;i++){el=q[i];r=el.getBoundingClientRect();if(r.width<12||r.height<12)continue;st=getComputedStyle(el);if(st.display=='none'||st.visibility=='hidden'||st.opacity=='0')continue;o.push(el);}return o;}function pick(el){if(LAST&&LAST.classList)LAST.classList.remove('__tvf');LAST=el;el.classList.add('__tvf');try{el.focus({preventScroll:true});}catch(e){}el.scrollIntoView({block:'center',inline:'nearest'});}function move(d){style();var L=list();if(!L.length)return false;var cur=(LAST&&document.contains(LAST))?LAST:null;if(!cur){var b=L[0],k;for(k=1;k<L.length;k++){if(L[k].getBoundingClientRect().top<b.getBoundingClientRect().top)b=L[k];}pick(b);return true;}var c=cur.getBoundingClientRect(),best=null,bs=1e9,i;for(i=0;i<L.length;i++){var el=L[i];if(el===cur)continue;var r=el.getBoundingClientRect();var dx=(r.left+r.width/2)-(c.left+c.width/2);var dy=(r.top+r.height/2)-(c.top+c.height/2);var ok=false,p=0,q2=0;if(d=='down'){ok=dy>8;p=dy;q2=Math.abs(dx);}else if(d=='up'){ok=dy<-8;p=-dy;q2=Math.abs(dx);}else if(d=='right'){ok=dx>8;p=dx;q2=Math.abs(dy);}else{ok=dx<-8;p=-dx;q2=Math.abs(dy);}if(!ok)continue;var sc=p+q2*4;if(sc<bs){bs=sc;best=el;}}if(!best)return false;pick(best);return true;}window.__tvNav=function(d){style();if(d=='ok'){if(LAST&&document.contains(LAST)){LAST.click();return true;}return false;}if(move(d))return true;var h=window.innerHeight;if(d=='down'){window.scrollBy(0,h*0.6);return true;}if(d=='up'){if(window.scrollY>2){window.scrollBy(0,-h*0.6);return true;}return false;}return false;};})();", null);
        }
        // 非触摸模式且当前没有焦点时，把焦点给 WebView。
        if (view != null && !view.isInTouchMode() && activity.getCurrentFocus() == null) {
            view.requestFocus();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon){
        if (activity.destroyed) return;
        // Recorded at start so that a later retry or copy uses the page being loaded, even if it
        // fails.
        activity.lastUrl = url;
        UiUtils.setPanelVisible(activity.errorPanel, false);
        activity.statusView.setText(R.string.web_status_loading);
    }

    /**
     * This older error callback has no frame information, so every error it reports leads to
     * showError.
     */
    @Override
    public void onReceivedError(WebView view, int code, String desc, String failingUrl){
        if (activity.destroyed) return;
        activity.lastUrl = failingUrl;
        activity.showError(activity.getString(R.string.web_error_title));
    }

    /**
     * Returning true stops the WebView from loading the URL itself; the decision is left entirely
     * to handleUrlInput.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url){
        return WebActivity.handleUrlInput(activity, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
        // A null request or URI is passed on as a null URL to handleUrlInput.
        String url = request == null || request.getUrl() == null ? null : request.getUrl().toString();
        return WebActivity.handleUrlInput(activity, url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request,
                                WebResourceError error){
        // Only main-frame failures show the error view, so a failed image or script inside a
        // working page is ignored.
        if (activity.destroyed || request == null || !request.isForMainFrame()) return;
        // Keeps the previous lastUrl when the request has no URI, so retry still has an address.
        activity.lastUrl = request.getUrl() == null ? activity.lastUrl : request.getUrl().toString();
        activity.showError(activity.getString(R.string.web_error_title));
    }
}
