/*
 * A mutable record that the subscription parser fills field by field and the config builders read.
 * Nothing here checks values, so whatever a parser sets is kept as given.
 */
package app.proxy.subscription;

/**
 * One proxy server read from a subscription. Every String field starts empty, because the parser
 * and the config builders call isEmpty() on them without a null check.
 */
public final class ProxyNode {
    /** ss, ssr, vmess, vless, trojan, hysteria2, or raw for a link kept as it was */
    public String type = "";
    public String name = "";
    public String server = "";
    /**
     * Stays 0 until a parser sets it; there is no range check here.
     */
    public int port;
    public String cipher = "";
    public String password = "";
    public String uuid = "";
    public String alterId = "";
    public String network = "";
    public String plugin = "";
    public String host = "";
    public String tls = "";
    public String path = "";
    public String raw = "";
    /** ShadowsocksR only: protocol and obfs with their parameters */
    public String ssrProtocol = "";
    public String ssrProtocolParam = "";
    public String obfs = "";
    public String obfsParam = "";
}
