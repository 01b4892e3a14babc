/*
 * One named period of a statistic response, with its key as an attribute and its user names as
 * nested elements. It has no root element annotation, so it is written only inside an enclosing
 * element.
 */
package de.welvenor.enactment.message.statistic;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

@XmlAccessorType(XmlAccessType.FIELD)
public class StatisticPeriod {

    @XmlAttribute(name = "key", required = true)
    private String key;

    /**
     * Being a Set, a user name appears at most once; a null set leaves out the users element.
     */
    @XmlElementWrapper(name = "users")
    @XmlElement(name = "user")
    private Set<String> users;

    public String getKey() {
        return key;
    }

    public Set<String> getUsers() {
        return users;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public void setUsers(final Set<String> users) {
        this.users = users;
    }
}
