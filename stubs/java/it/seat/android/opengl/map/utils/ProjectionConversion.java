/*
 * Stand-in for the native OpenGL map library (it.seat.android.opengl.map): ProjectionConversion,
 * WGS84 latitude/longitude <-> UTM (northern hemisphere) in the zone the caller names. Transverse
 * Mercator by the Krueger series in n (to n^6), accurate to well under a millimetre within
 * several thousand kilometres of the central meridian, so points of Italy far outside zone 32
 * still convert exactly.
 */
package it.seat.android.opengl.map.utils;

import it.seat.android.opengl.map.model.LatLng;
import it.seat.android.opengl.map.model.Utm;

public class ProjectionConversion {

    private static final double A = 6378137.0;
    private static final double F = 1 / 298.257223563;
    private static final double K0 = 0.9996;
    private static final double FALSE_EASTING = 500000.0;

    private static final double N = F / (2 - F);
    private static final double E = 2 * Math.sqrt(N) / (1 + N);
    /** k0 times the rectifying radius. */
    private static final double K0_RA;
    private static final double[] ALPHA = new double[6];
    private static final double[] BETA = new double[6];

    static {
        double n = N, n2 = n * n, n3 = n2 * n, n4 = n3 * n, n5 = n4 * n, n6 = n5 * n;
        K0_RA = K0 * A / (1 + n) * (1 + n2 / 4 + n4 / 64 + n6 / 256);

        ALPHA[0] = n / 2 - 2 * n2 / 3 + 5 * n3 / 16 + 41 * n4 / 180 - 127 * n5 / 288 + 7891 * n6 / 37800;
        ALPHA[1] = 13 * n2 / 48 - 3 * n3 / 5 + 557 * n4 / 1440 + 281 * n5 / 630 - 1983433 * n6 / 1935360;
        ALPHA[2] = 61 * n3 / 240 - 103 * n4 / 140 + 15061 * n5 / 26880 + 167603 * n6 / 181440;
        ALPHA[3] = 49561 * n4 / 161280 - 179 * n5 / 168 + 6601661 * n6 / 7257600;
        ALPHA[4] = 34729 * n5 / 80640 - 3418889 * n6 / 1995840;
        ALPHA[5] = 212378941 * n6 / 319334400;

        BETA[0] = n / 2 - 2 * n2 / 3 + 37 * n3 / 96 - n4 / 360 - 81 * n5 / 512 + 96199 * n6 / 604800;
        BETA[1] = n2 / 48 + n3 / 15 - 437 * n4 / 1440 + 46 * n5 / 105 - 1118711 * n6 / 3870720;
        BETA[2] = 17 * n3 / 480 - 37 * n4 / 840 - 209 * n5 / 4480 + 5569 * n6 / 90720;
        BETA[3] = 4397 * n4 / 161280 - 11 * n5 / 504 - 830251 * n6 / 7257600;
        BETA[4] = 4583 * n5 / 161280 - 108847 * n6 / 3991680;
        BETA[5] = 20648693 * n6 / 638668800;
    }

    private static double centralMeridian(int zone) {
        return Math.toRadians(zone * 6 - 183);
    }

    private static double atanh(double x) {
        return 0.5 * Math.log((1 + x) / (1 - x));
    }

    private static double asinh(double x) {
        return Math.log(x + Math.sqrt(x * x + 1));
    }

    /**
     * Projects into the given zone (never chosen automatically), northern hemisphere.
     */
    public static Utm LLtoUTM(LatLng latLng, int zone) {
        double phi = Math.toRadians(latLng.latitude);
        double lambda = Math.toRadians(latLng.longitude) - centralMeridian(zone);

        double sinPhi = Math.sin(phi);
        double t = Math.sinh(atanh(sinPhi) - E * atanh(E * sinPhi));
        double xiP = Math.atan2(t, Math.cos(lambda));
        double etaP = atanh(Math.sin(lambda) / Math.sqrt(1 + t * t));

        double xi = xiP;
        double eta = etaP;
        for (int j = 1; j <= 6; j++) {
            xi += ALPHA[j - 1] * Math.sin(2 * j * xiP) * Math.cosh(2 * j * etaP);
            eta += ALPHA[j - 1] * Math.cos(2 * j * xiP) * Math.sinh(2 * j * etaP);
        }
        return new Utm(FALSE_EASTING + K0_RA * eta, K0_RA * xi, zone);
    }

    /**
     * Back to latitude/longitude, from the point's own zone, northern hemisphere.
     */
    public static LatLng UTMtoLL(Utm utm) {
        double xi = utm.northing / K0_RA;
        double eta = (utm.easting - FALSE_EASTING) / K0_RA;

        double xiP = xi;
        double etaP = eta;
        for (int j = 1; j <= 6; j++) {
            xiP -= BETA[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
            etaP -= BETA[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
        }

        double sinhEtaP = Math.sinh(etaP);
        double cosXiP = Math.cos(xiP);
        double tauP = Math.sin(xiP) / Math.sqrt(sinhEtaP * sinhEtaP + cosXiP * cosXiP);
        double lambda = Math.atan2(sinhEtaP, cosXiP);

        // conformal -> geodetic latitude: Newton on tau = tan(phi)
        double e2 = E * E;
        double tau = tauP;
        for (int i = 0; i < 8; i++) {
            double sigma = Math.sinh(E * atanh(E * tau / Math.sqrt(1 + tau * tau)));
            double tauI = tau * Math.sqrt(1 + sigma * sigma) - sigma * Math.sqrt(1 + tau * tau);
            double dTau = (tauP - tauI) / Math.sqrt(1 + tauI * tauI)
                    * (1 + (1 - e2) * tau * tau) / ((1 - e2) * Math.sqrt(1 + tau * tau));
            tau += dTau;
            if (Math.abs(dTau) < 1e-14) {
                break;
            }
        }

        double lat = Math.toDegrees(Math.atan(tau));
        double lon = Math.toDegrees(lambda + centralMeridian(utm.zone));
        return new LatLng(lat, lon);
    }
}
