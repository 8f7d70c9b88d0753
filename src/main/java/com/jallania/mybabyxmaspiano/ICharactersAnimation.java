/*
 * Lets the piano view tell its host which key index was just pressed.
 */
package com.jallania.mybabyxmaspiano;

public interface ICharactersAnimation {
	public void play(int i);
}
