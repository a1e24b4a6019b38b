/*
 * Checks that a SetAttributeNotification keeps its client id, attribute name, array value and
 * source through toOpenData and fromOpenData. It then sends it, plus a plain notification of
 * another type with the same user data, through a broadcaster with one JMXRemoteNotificationFilter
 * per client id.
 */
package org.galtevio.jmxremote.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.junit.Test;

public class SetAttributeNotificationTest {

	@Test
	public void survivesOpenDataAndReachesOnlyItsClient() throws Exception {
		ObjectName target = new ObjectName("test:type=Target");
		SetAttributeNotification sent = new SetAttributeNotification("Levels", new int[] {3, 4}, target, "c1");
		CompositeData data = sent.toOpenData();

		// Only the source is given here; the other fields must come from fromOpenData.
		SetAttributeNotification got = new SetAttributeNotification(target);
		got.fromOpenData(data);
		assertEquals("c1", got.getClientId());
		assertEquals("Levels", got.getAttr());
		assertArrayEquals(new int[] {3, 4}, (int[]) got.getValue());
		assertEquals(target, got.getSource());

		NotificationBroadcasterSupport broadcaster = new NotificationBroadcasterSupport();
		List<String> c1 = new ArrayList<String>();
		List<String> c2 = new ArrayList<String>();
		broadcaster.addNotificationListener((n, h) -> c1.add(n.getType()), new JMXRemoteNotificationFilter("c1"), null);
		broadcaster.addNotificationListener((n, h) -> c2.add(n.getType()), new JMXRemoteNotificationFilter("c2"), null);
		sent.setUserData(data);
		broadcaster.sendNotification(sent);
		Notification other = new Notification("other.type", target, 1);
		other.setUserData(data);
		broadcaster.sendNotification(other);

		// Both notifications carry the same user data, so c1 getting just one shows the filter
		// also checks the type, and c2 getting none shows the client id decides delivery.
		assertEquals(1, c1.size());
		assertEquals(sent.getType(), c1.get(0));
		assertEquals(0, c2.size());
	}
}
