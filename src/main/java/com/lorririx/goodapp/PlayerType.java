/*
 * Lists the player kinds; STREAM is the only one.
 */
package com.lorririx.goodapp;

public enum PlayerType {
	STREAM
}
