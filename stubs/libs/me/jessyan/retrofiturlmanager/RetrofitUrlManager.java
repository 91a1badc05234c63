// Stand-in for RetrofitUrlManager (not served by the registry): switches the base URL of Retrofit
// requests at run time and sends requests that carry a "Domain-Name" header to that named domain.
package me.jessyan.retrofiturlmanager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class RetrofitUrlManager {
    public static final String DOMAIN_NAME = "Domain-Name";
    public static final String DOMAIN_NAME_HEADER = DOMAIN_NAME + ": ";

    private static final RetrofitUrlManager INSTANCE = new RetrofitUrlManager();

    private final Map<String, HttpUrl> domains = new ConcurrentHashMap<>();
    private volatile HttpUrl baseUrl;
    private volatile HttpUrl advancedUrl;

    public static RetrofitUrlManager getInstance() {
        return INSTANCE;
    }

    /** Adds the rewriting to a client whose Retrofit base URL is the first one given to startAdvancedModel. */
    public OkHttpClient.Builder with(OkHttpClient.Builder builder) {
        return builder.addInterceptor(chain -> chain.proceed(processRequest(chain.request())));
    }

    /** Requests that Retrofit builds on [baseUrl] go to [url] from now on, path kept. */
    public void startAdvancedModel(String url) {
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) return;
        if (baseUrl == null) baseUrl = parsed;
        advancedUrl = parsed;
    }

    /** The Retrofit base URL the rewriting is relative to. */
    public void setBaseUrl(String url) {
        baseUrl = HttpUrl.parse(url);
    }

    public void putDomain(String domainName, String domainUrl) {
        HttpUrl parsed = domainUrl == null ? null : HttpUrl.parse(domainUrl);
        if (parsed != null) domains.put(domainName, parsed);
    }

    public HttpUrl fetchDomain(String domainName) {
        return domains.get(domainName);
    }

    public Request processRequest(Request request) {
        String domainName = request.header(DOMAIN_NAME);
        HttpUrl target = domainName != null ? domains.get(domainName) : advancedUrl;
        Request.Builder builder = request.newBuilder().removeHeader(DOMAIN_NAME);
        if (target == null || baseUrl == null) return builder.build();
        HttpUrl url = request.url();
        if (domainName == null && !url.toString().startsWith(baseUrl.toString())) return builder.build();
        String path = url.encodedPath();
        String basePath = baseUrl.encodedPath();
        String rest = path.startsWith(basePath) ? path.substring(basePath.length()) : path.substring(1);
        String targetPath = target.encodedPath();
        if (!targetPath.endsWith("/")) targetPath = targetPath + "/";
        HttpUrl newUrl = url.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port())
                .encodedPath(targetPath + rest).build();
        return builder.url(newUrl).build();
    }
}
