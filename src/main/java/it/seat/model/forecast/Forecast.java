package it.seat.model.forecast;

/**
 *
 * <location lon="7.048500" lat="45.004700" type="1">
 *   <details>
 *     <name>Sestriere</name>
 *     <province>TO</province>
 *   </details>
 * <forecast>
 *   <day date="2021-10-06" tmax="20" tmin="11" value="1">
 *     <part id="0" desc="Notte" text="Poco nuvoloso" />
 *     <part id="1" desc="7-13" text="Poco nuvoloso" />
 *     <part id="2" desc="13-19" text="Poco nuvoloso" />
 *     <part id="3" desc="19-1" text="Poco nuvoloso" />
 *   </day>
 *   <day date="2021-10-07" tmax="17" tmin="9" value="0">
 *     <part id="0" desc="Notte" text="Sereno" />
 *     <part id="1" desc="7-13" text="Sereno" />
 *     <part id="2" desc="13-19" text="Poco nuvoloso" />
 *     <part id="3" desc="19-1" text="Sereno" />
 *   </day>
 * </forecast>
 * </location>
 */
public class Forecast {
}
