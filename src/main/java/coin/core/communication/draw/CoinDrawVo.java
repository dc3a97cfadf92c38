package coin.core.communication.draw;

import java.io.Serializable;

/**
 * One draw (withdrawal) of a CoinDrawCommand's list.
 */
public class CoinDrawVo implements Serializable {

}
