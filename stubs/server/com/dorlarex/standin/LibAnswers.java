/*
 * The stand-in server's answer for the library downloads: doFileAPK.do?keys=<path> sends the file
 * at that path of the data folder, with its length (the OpenCV data files the page asks for are
 * plain files of the data folder, served without an answer).
 */
package com.dorlarex.standin;

public class LibAnswers {
    static void install(StandInServer server) {
        server.answer("doFileAPK.do", request -> server.file(String.valueOf(request.param("keys"))));
    }
}
