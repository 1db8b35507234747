package kd.bos.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Resolves what a client sees of a request that came through a reverse proxy.
 */
public class RevProxyUtil {

    private static final String TENANT_CODE = "tenantcode";
    private static final String FORWARDED_PROTO = "X-Forwarded-Proto";
    private static final String FORWARDED_HOST = "X-Forwarded-Host";
    private static final String HOST = "Host";

    private RevProxyUtil() {
    }

    /**
     * The tenant code sent in the request header "tenantcode"; null when it is absent or empty.
     */
    public static String getTenantCode(HttpServletRequest request) {
        String tenantCode = request.getHeader(TENANT_CODE);
        return StringUtils.isNotEmpty(tenantCode) ? tenantCode : null;
    }

    /**
     * The context URL as the client sees it: scheme://host followed by the context path. The
     * forwarded headers win over what the request itself carries.
     */
    public static String getURLContextPath(HttpServletRequest request) {
        String scheme = request.getHeader(FORWARDED_PROTO);
        if (!StringUtils.isNotEmpty(scheme)) {
            scheme = request.getScheme();
        }
        String host = request.getHeader(FORWARDED_HOST);
        if (!StringUtils.isNotEmpty(host)) {
            host = request.getHeader(HOST);
        }
        if (!StringUtils.isNotEmpty(host)) {
            host = request.getServerName() + ":" + request.getServerPort();
        }
        return scheme + "://" + host + request.getContextPath();
    }
}
