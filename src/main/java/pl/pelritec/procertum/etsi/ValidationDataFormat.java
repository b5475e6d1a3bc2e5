/*
 * Lists the ETSI signature forms, each with a level that orders it from basic ES (1) to archival
 * ES_A (6) and a tag value. Several forms share a level: the two ES-X types are at 4 and the three
 * long forms are at 5.
 */
package pl.pelritec.procertum.etsi;

/* Struktura tabularyczna
 * - level : poziom, do którego należy (ES,ES-T,ES-C,ES-X itd.)
 * - tag : wartość znacznika formatu
 */
public enum ValidationDataFormat
{	
	ES	(1, 
		   0x201),
	 
   	ES_T(2, 
   		   0x203),
   		   
   	ES_C (3, 
   		   0x20F), 

   	ES_X_TYPE_1 (4, 
   			       0x28F),
   	            
   	ES_X_TYPE_2 (4, 
   				   0x24F),
   	            
   	ES_X_LONG (5, 
   			     0x23F),
   
   	ES_X_LONG_TYPE_1 (5, 
   			            0x2BF),
   	          
   	ES_X_LONG_TYPE_2 (5, 
   			            0x27F),


   	ES_A (6, 
   	         0x333);
   
   
   private int level = 0;
   private int tag;
   
   ValidationDataFormat( int level, int tag ) { this.level = level; this.tag = tag; }
   
   public int getLevel() { return this.level; }
}
