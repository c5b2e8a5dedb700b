/*
 * Package-internal type for share implementations, reusing the ShareManager methods.
 */
package it.seat.utils.social;

interface SocialDelegate extends ShareContract.ShareManager {}
