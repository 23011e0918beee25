package com.misarex.cookie.store;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Cookie 管理
 */
public interface CookieStore {

   /**
    * 保存cookie
    */
   void add(HttpUrl uri, List<Cookie> cookie);

   /**
    * 获取cookie
    */
   List<Cookie> get(HttpUrl uri);

   /**
    * 获取所有cookie
    */
   List<Cookie> getCookies();

   /**
    * 移除cookie
    */
   boolean remove(HttpUrl uri, Cookie cookie);

   /**
    * 移除所以cookie
    */
   boolean removeAll();
}
