/*
 * Maps precomposed Hangul syllables to the compatibility jamo of their initial consonant, using
 * pymap rows ordered by the last syllable of each initial's block.
 */
package com.pelrofen.util;

public class KoPyUtil {
	
	static char star='가';
	static char end='\uD7AF';
	
	static char[][]pymap={
	        {'ㄱ','\u1100','깋'},
	        {'ㄲ','\u1101','낗'},
	        {'ㄴ','\u1102','닣'},
	        {'ㄷ','\u1103','딯'},
	        {'ㄸ','\u1104','띻'},
	        {'ㄹ','\u1105','맇'},
	        {'ㅁ','\u1106','밓'},
	        {'ㅂ','\u1107','빟'},
	        {'ㅃ','\u1108','삫'},
	        {'ㅅ','\u1109','싷'},
	        {'ㅆ','\u110A','앃'},
	        {'ㅇ','\u110B','잏'},
	        {'ㅈ','\u110C','짛'},
	        {'ㅉ','\u110D','찧'},
	        {'ㅊ','\u110E','칳'},
	        {'ㅋ','\u110F','킿'},
	        {'ㅌ','\u1110','팋'},
	        {'ㅍ','\u1111','핗'},
	        {'ㅎ','\u1112','힣'}
			};
	
	public static boolean isKoChar(char c){
		return (c>=star&&c<=end);
	}
	
	// maps a syllable to the compatibility jamo of its initial consonant
	public static char getPY(char c){
		
    	// The first row whose bound is >= c wins, so 나 (past 깋 and 낗) gives ㄴ. Chars above 힣 come
    	// back unchanged, and any char below 가 becomes ㄱ, so callers check isKoChar first.
    	for(int i=0;i<pymap.length;i++){
    		if(c<=pymap[i][2]){
    			c=pymap[i][0];
    			break;
    		}
    	}
    	
    	return c;
    }

}
