/*
 * Stand-in for the cocos2d-x engine's Lua bridge (the engine and the game's Lua scripts are the host
 * and are not rebuilt here): takes the answers the Java side hands to a global Lua function, prints
 * each one and keeps it, in order, in `received`, so that the start and the tests see what the Lua
 * side got.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxLuaJavaBridge {

    /** Every value handed to the Lua side, oldest first. */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        System.out.println("Lua " + luaFunctionName + " <- " + value);
        received.add(value);
        return 0;
    }
}
