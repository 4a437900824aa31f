/*
 * Adds no members of its own, so every behaviour comes from LLActivity.
 */
package com.alrero.kickthebuddy;

import com.alrero.s3eactivity_extention.LLActivity;

public class Main extends LLActivity
{    
}
