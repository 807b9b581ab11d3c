package leica.disto.api.SystemInterface;

/** 
 * デバイスコントロールコマンドを表す列挙型.
 */
public enum EActionIdentifiers
{
	/** 
	 * 水準器モードを変更する.
	 */
	 SetLevelMode,       // 0x0000
	    /** 
	     * レーザモードを変更する.
	     */
	       SetLaserMode,      // 0x0001
	       /** 
	        * 傾斜を測定する.
	        */
		   MeasureIncline,    // 0x0002
		   /** 
		    * 角度を測定する.
		    */
		   MeasureAngle,      // 0x0003
		   /** 
		    * 極座標を測定する.
		    */
		  MeasurePolar,      // 0x0004
		  /** 
		   * イメージの輝度変更.
		   */
		      SetImageBrightness,// 0x0005	
		      /** 
			   * イメージのズーム変更.
			   */
		      SetImageZoom,      // 0x0006
		      /** 
			   * イメージのモード変更.
			   */
		    SetImageMode,      // 0x0007
		    // 0x0008
		    /** 
			   * カメラで画像を撮影する.
			   */
		      ImageSnap,         
		      /** 
			   * モータの速度設定.
			   */
		     SetPositionVelocity, // 0x0009
		     /** 
			   * モータの方向設定.
			   */
		       SetPositionDirection,    // 0x000a
		       /** 
			   * モータを相対状態に設定して移動する.
			   */
		     PositionRelative,        // 0x000b
		     /** 
			   * モータを絶対状態に設定して移動する.
			   */
		       PositionAbsolute,  // 0x000c
		       /** 
			   * モータを動作させる.
			   */
		     PositionGo,            // 0x000d
		     /** 
			   * モータの動作を停止する.
			   */
		       PositionStop,      // 0x000e
		       /** 
			   * モータの状態を取得する.
			   */
		    GetMotorStatus,    // 0x000f
		    /** 
			   * パワーを切る.
			   */
		     PowerOff,          // 0x0010
		     /** 
			   * コマンドチャンネルに接続する.
			   */
		       ConnectCommandChannel,// 0x0011
		/** 
		 * コマンドチャンネルから切断する.
		*/
		       DisconnectCommandChannel,// 0x0012
		       /** 
				 * イベントチャンネルに接続する.
				*/
		    ConnectEventChannel,   // 0x0013
		    /** 
			 * イベントチャンネルから切断する.
			*/
		       DisconnectEventChannel,// 0x0014
		    // 0x0015
		     /** 
			 * Pingを送る.
			*/
		      Ping,               
		     /** 
			 * PINを送る.
			*/
		    Pin,
		   // 0x0017
		   /** 
			 * PUKを送る.
			*/
		     Puk,	              
		   /** 
			 * 値を取得する.
			*/
		     GetValue,              
		       /** 
				 * ある値をIntegerにセットする.
				*/
		    SetIntegerValue,        
		    /** 
			 * ある値をDoubleにセットする.
			*/
		     SetDoubleValue,      
		    /** 
			 * ある値をStringにセットする.
			*/
		       SetStringValue,       
		   /** 
			 * ユーザキャリブレーションを保存する.
			*/
		     SaveUserCalibration, 
		 /** 
			 * ユーザキャリブレーションをリセットする.
		   */
		       ResetUserCalibration,		
		    /** 
				 * 面を取得する.
				*/
		     GetFace,           
		     /** 
					 * 温度計測.
					*/
		       GetTemperatures,
			 /** 
			 * バッテリー状態取得.
		   */ 
		       GetBatteryState,
		   PingEventChannel;

	
	 /**
	  * The value is the ordinal, so reordering or inserting constants changes every number sent or
	  * received.
	  */
	 public int getValue()		 {


		return this.ordinal();
	}

	/**
	 * A value outside 0..count-1 throws ArrayIndexOutOfBoundsException.
	 */
	public static  EActionIdentifiers forValue(int value)		 {

		return values()[value];
	}
	
}
