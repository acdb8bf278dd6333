package com.galbelor.engine.utils;

/**
 * Stand-in for the maker's registration web service, which received the install, register and
 * usage data that RegisterToWebsite posts. That service is not rebuilt: this stand-in posts
 * nothing and always refuses, so no registration flag is ever set by a post.
 */
public class PostData
{
    /**
     * @param parameters the parameter string built by CollectData
     * @return 1: not posted (0 would mean success)
     */
    public int GetMethod( String parameters )
    {
        Log.log( Log.debug, "PostData: registration service not available; nothing posted" );
        return 1;
    }
}
