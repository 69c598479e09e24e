/*
 * Declares an empty BaseFragment subclass that adds nothing of its own.
 */
package com.ralvelor.britetix.music.urbanairship;

import com.ralvelor.britetix.music.fragments.BaseFragment;

public class RichMessageDisplayFragment extends BaseFragment
{
}
