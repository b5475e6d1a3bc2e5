/*
 * Turns the day, hour, minute and second fields of a DeltaTime into a fixed-pattern text, or adds
 * them as an offset to a start date.
 */
package pl.pelritec.procertum.util;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;

import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;

public class DateTimeUtil {

	public static String formatDeltaTime(DeltaTime deltaTime) {
		if (null == deltaTime) {
			throw new IllegalArgumentException("'deltaTime' mustn't be null");
		}
		StringBuilder result = new StringBuilder();
		// Each field is left-padded to at least two digits and never cut. For example, 1 day, 2 h,
		// 3 min, 45 s gives "DD GG:MM:SS = 01 02:03:45", and a value of 100 keeps all three
		// digits.
		result.append("DD GG:MM:SS = ");
		result.append(org.apache.commons.lang.StringUtils.leftPad(deltaTime.getDeltaDays().toString(), 2, '0') + " ");
		result.append(org.apache.commons.lang.StringUtils.leftPad(deltaTime.getDeltaHours().toString(), 2, '0') + ":");
		result.append(org.apache.commons.lang.StringUtils.leftPad(deltaTime.getDeltaMinutes().toString(), 2, '0') + ":");
		result.append(org.apache.commons.lang.StringUtils.leftPad(deltaTime.getDeltaSeconds().toString(), 2, '0'));
		return result.toString();
	}
	
	
	public static Date calculateCautionDate(Date startDate, DeltaTime cautionPeriod) {
		if (null == startDate) {
			throw new IllegalArgumentException("'startDate' mustn't be null");
		}
		if (null == cautionPeriod) {
			throw new IllegalArgumentException("'cautionPeriod' mustn't be null");
		}
		// Days, hours, minutes and seconds are added in that order to a copy, so the caller's
		// startDate is left unchanged.
		Date result = new Date(startDate.getTime());
		result = DateUtils.addDays(result, cautionPeriod.getDeltaDays().intValue());
		result = DateUtils.addHours(result, cautionPeriod.getDeltaHours().intValue());
		result = DateUtils.addMinutes(result, cautionPeriod.getDeltaMinutes().intValue());
		result = DateUtils.addSeconds(result, cautionPeriod.getDeltaSeconds().intValue());
		return result;
	}	
	
	
	
}
