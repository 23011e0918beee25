package com.misarex.cookie.store;

/**
 * 可以获取 Cookie 管理
 */
public interface HasCookieStore {
   /**
    * Exposes the cookie store so callers can read or clear saved cookies.
    */
   CookieStore getCookieStore();
}
