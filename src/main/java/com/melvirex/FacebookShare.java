/*
 * Holds a static share entry point whose method body is empty.
 */
package com.melvirex;

public class FacebookShare {

        static void show(String content,String photoPath){
    }
}
